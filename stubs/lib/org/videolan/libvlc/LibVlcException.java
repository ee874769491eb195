/* Stand-in for the old LibVLC start-up failure. */
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
