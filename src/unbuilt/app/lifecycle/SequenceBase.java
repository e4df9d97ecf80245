/*
 * Declares an abstract subclass of MatchRangeFactory that adds no members of its own.
 */
package app.lifecycle;

import app.core.MatchRangeFactory;

public abstract class SequenceBase extends MatchRangeFactory {
}
