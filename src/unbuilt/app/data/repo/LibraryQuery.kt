// LIB parts of LibraryQuery (bundled library code merged by R8), moved out of the build unchanged; not compiled.
package app.data.repo

import androidx.navigation.fragment.FragmentNavigator
import androidx.room.support.AutoClosingRoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase

class LibraryQuery {
  /**
   * kind picks one of three uses of argument with the input: 10 combines text, while 11 and every
   * other kind forward both to a helper and return its result.
   */
  override fun invoke(connection: Any?): Any? {
    return when (kind) {
      10 -> {
        // Here the parameter must be a String; anything else throws ClassCastException.
        var text = connection as String
        val blank = E0.l_2.D0(text)
        // Throws NullPointerException when no argument was given.
        val base = this.argument!!
        if (blank) {
          // a blank input is replaced by the argument when the argument is longer
          if (text.length < base.length) {
            // When D0 is true, an input of length 2 and an argument of length 3 give the argument;
            // an input of length 3 or more is returned as it came.
            text = base
          }
        } else {
          // The argument is passed first and the input second.
          text = A1.c_2.A(base, text)
        }
        // Both branches leave a String in text, which is the result.
        text
      }
      11 -> {
        // connection must be an h0.f_2 here; the helper's result is returned as is.
        FragmentNavigator.d(this.argument, connection as h0.f_2)
      }
      else -> {
        // Every kind not matched above, including negative ones, ends here.
        AutoClosingRoomOpenHelper.AutoClosingSupportSQLiteDatabase.l(this.argument, connection as SupportSQLiteDatabase)
      }
    }
  }
}
