// Stand-in for the React Native community package class org.pgsqlite.SQLitePluginPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package org.pgsqlite;

import com.facebook.react.ReactPackage;

public class SQLitePluginPackage implements ReactPackage {
}
