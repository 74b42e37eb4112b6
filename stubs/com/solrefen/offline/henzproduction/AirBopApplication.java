// Stand-in for the push-messaging service's Application base class: plain, no push messages.
package com.solrefen.offline.henzproduction;

import android.app.Application;

public class AirBopApplication extends Application {
}
