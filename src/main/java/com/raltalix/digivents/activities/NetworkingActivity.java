/*
 * A screen with no behaviour beyond its DeaActivity base.
 */
package com.raltalix.digivents.activities;

public class NetworkingActivity extends DeaActivity {
}
