/* Stand-in for the Linphone SDK's Config: the stand-in core keeps the text and reads none of it. */
package org.linphone.core;

public class Config {
    final String text;

    Config(String text) {
        this.text = text;
    }
}
