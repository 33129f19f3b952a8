// Stand-in for the Qt for Android runtime's activity, which a Qt deployment supplies and no registry
// serves: a plain Activity, so that BslAlbumActivity can be built and started without Qt.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

/**
 * Empty, unlike Qt's QtActivity, which starts the Qt runtime.
 */
public class QtActivity extends Activity
{
}
