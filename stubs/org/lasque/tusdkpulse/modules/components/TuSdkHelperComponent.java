package org.lasque.tusdkpulse.modules.components;

/**
 * Stand-in for the helper component of a third-party UI SDK that no package registry serves. The
 * demo's samples only declare a field of this type; nothing of it is called here.
 */
public class TuSdkHelperComponent {
}
