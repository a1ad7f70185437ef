/*
 * Mutable working state for one case's two operators and their per-case role, qualification and
 * activity flags.
 */
package splg.grouper;

public class OperatorPair {

	public Operator first;
	public Operator second;
	public String firstRole = "";
	public String secondRole = "";
	public Boolean firstQualified = null;
	public Boolean secondQualified = null;
	public boolean firstActive = false;
	public boolean secondActive = false;

	/**
	 * A lone second operator is moved into first, so isEmpty means no operator was given.
	 */
	public OperatorPair(Operator first, Operator second) {
		this.first = first;
		this.second = second;
		if(this.first == null) {
			this.first = this.second;
			this.second = null;
		}
	}

	public boolean isEmpty() {
		return first == null;
	}

	/**
	 * Exchanges only the operators, not their flags, so it must run before roles and flags are
	 * filled.
	 */
	public void swap() {
		Operator first = this.first;
		this.first = second;
		this.second = first;
	}

	public void clearSecond() {
		second = null;
		secondActive = false;
		secondQualified = null;
		secondRole = "";
	}

	/**
	 * Leaves second in place; callers follow it with clearSecond.
	 */
	public void promoteSecond() {
		first = second;
		firstActive = secondActive;
		firstQualified = secondQualified;
		firstRole = secondRole;
	}
}
