// Stand-in for the host runtime's entry activity, which no registry serves: ClickReceiver brings it to the front.
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
