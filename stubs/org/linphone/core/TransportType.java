/* Stand-in for the Linphone SDK's TransportType. */
package org.linphone.core;

/**
 * The SDK also has Tcp, Tls and Dtls.
 */
public enum TransportType { Udp }
