// Stand-in for the event-report SDK, whose server can't be had here: each event goes to the
// device log with its id and its JSON as given.
package d.f.d;

import android.content.Context;
import android.util.Log;

public class a_2 {
	private static Context context;

	public static void b(Context context) {
		a_2.context = context;
	}

	public static void a(int id, String json) {
		Log.i("a_2", id + " " + json);
	}
}
