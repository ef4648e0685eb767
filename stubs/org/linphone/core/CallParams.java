/* Stand-in for Linphone's CallParams (org.linphone.core): the stand-in's calls take no parameters. */
package org.linphone.core;

public class CallParams {
}
