/*
 * Holds one operator's GLN, reported role and points for one case. Weighted points are points ×
 * weight × factor, and getWeighted supplies weight × factor, for example 1.0 × 2 = 2.0.
 */
package splg.grouper;

public class Operator {

	public String gln;
	public String role;
	public double points;
	/**
	 * Weight and factor both default to 1.0, so an untouched operator's weighted points equal its
	 * raw points.
	 */
	public double weight = 1.0;
	public double factor = 1.0;

	public Operator(String gln, String role) {
		this.gln = gln;
		this.role = role;
	}

	public void setPoints(double points) {
		this.points = points;
	}

	public double getPoints() {
		return points;
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	public void setFactor(double factor) {
		this.factor = factor;
	}

	public double getWeight() {
		return weight;
	}

	public double getFactor() {
		return factor;
	}

	public double getWeighted() {
		return getWeight() * getFactor();
	}

	public String getGln() {
		return gln;
	}

	public String getRole() {
		return role;
	}

	@Override
	public String toString() {
		return "<OP " + gln + ", " + role + ">";
	}
}
