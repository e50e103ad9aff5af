/*
 * Names the two ways a source can be configured.
 */
package app.aldario.android.domain;

public enum SourceMethod {
    XTREAM,
    M3U
}
