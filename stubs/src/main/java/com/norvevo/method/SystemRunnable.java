/* Stand-in for the framework's base class of background tasks. */
package com.norvevo.method;

public abstract class SystemRunnable implements Runnable {
}
