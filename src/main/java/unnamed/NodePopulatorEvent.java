/*
 * An immutable value posted on the EventBus: a status and an integer progress. The one-argument
 * constructor sets the progress to 0.
 */
package unnamed;

/**
 * EventBus message of NodePopulatorTask: STARTED when it begins, PROGRESS_UPDATE with the share
 * of nodes checked so far (0..100), FINISHED when the nodes table has been updated and the list
 * should be reloaded. The node selector fragments subscribe to it.
 */
public class NodePopulatorEvent {

	/**
	 * A run posts these in this order, with PROGRESS_UPDATE possibly many times in between.
	 */
	public enum Status {
		STARTED,
		PROGRESS_UPDATE,
		FINISHED
	}

	private final Status status;
	private final int progress;

	public NodePopulatorEvent(Status status) {
		this(status, 0);
	}

	public NodePopulatorEvent(Status status, int progress) {
		this.status = status;
		this.progress = progress;
	}

	public Status getStatus() {
		return status;
	}

	/**
	 * Percentage of nodes checked, meaningful with PROGRESS_UPDATE (FINISHED carries 100).
	 */
	public int getProgress() {
		return progress;
	}
}
