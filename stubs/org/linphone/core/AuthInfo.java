/* Stand-in for Linphone's AuthInfo (org.linphone.core): only named as a type by the app. */
package org.linphone.core;

public class AuthInfo {
}
