package org.cydelin.devicelog;

/**
 * Empty subclass that behaves exactly like MainActivity, under its own class name. The running
 * notification of MainService opens it.
 */
public class NotificationActivity extends MainActivity {
}
