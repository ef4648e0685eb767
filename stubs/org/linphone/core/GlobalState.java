/* Stand-in for Linphone's GlobalState (org.linphone.core): the core's run state. */
package org.linphone.core;

public enum GlobalState {
    Off, On
}
