package com.raltalix.digivents.synchro;

import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in insertion order.
 */
public class PositionPreserveMap<K, V> extends LinkedHashMap<K, V> {
}
