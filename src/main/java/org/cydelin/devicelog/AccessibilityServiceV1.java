package org.cydelin.devicelog;

/**
 * Empty subclass that behaves exactly like AccessibilityService, under its own class name.
 */
public class AccessibilityServiceV1 extends AccessibilityService {
}
