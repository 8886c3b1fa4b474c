// Stand-in for the Vungle SDK's AdConfig (not served): the settings an ad is played with.
package com.vungle.publisher;

public class AdConfig {
}
