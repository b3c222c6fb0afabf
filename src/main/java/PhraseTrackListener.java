/**
 * Marker interface with no methods.
 */
public interface PhraseTrackListener {
}
