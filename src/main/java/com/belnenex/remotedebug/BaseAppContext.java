/*
 * Declares an Application subclass that adds nothing of its own.
 */
package com.belnenex.remotedebug;

import android.app.Application;

public class BaseAppContext extends Application {
}
