package com.raltalix.digivents.domain.models;

import java.util.ArrayList;
import java.util.Map;

/**
 * The rows of a query, each a map of column to value; numbers arrive as Double.
 */
public class DigiventsQueryResult extends ArrayList<Map<String, Object>> {
}
