package unnamed

import android.app.Activity

class HostActivity : Activity()
