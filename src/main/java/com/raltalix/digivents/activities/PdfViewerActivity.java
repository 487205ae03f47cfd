/*
 * A screen with no behaviour beyond its DeaActivity base.
 */
package com.raltalix.digivents.activities;

public class PdfViewerActivity extends DeaActivity {
}
