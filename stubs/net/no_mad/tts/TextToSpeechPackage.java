// Stand-in for the React Native community package class net.no_mad.tts.TextToSpeechPackage: its native modules serve a JS engine
// that can't run on the JVM, so here the package is only listed.
package net.no_mad.tts;

import com.facebook.react.ReactPackage;

public class TextToSpeechPackage implements ReactPackage {
}
