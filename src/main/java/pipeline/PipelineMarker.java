/*
 * Empty class with no members; TaskPipeline's constructor creates one and discards it.
 */
package pipeline;

public final class PipelineMarker {
}
