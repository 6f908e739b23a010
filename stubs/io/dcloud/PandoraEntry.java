// Stand-in for the uni-app host (not served by any registry): the host's main activity, which
// shows the app's pages. Here it is a plain activity that the plug-ins start and the example host
// runs the modules against.
package io.dcloud;

import android.app.Activity;

public class PandoraEntry extends Activity {
}
