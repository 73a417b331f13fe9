package de.talletra.lsh;

public class LSHEuclideanMetric implements LSHMetric {

	int norm = 2;

	/**
	 * p-Norm-Methode
	 * @param vector
	 * @param p die p-Norm ist in dieser Methode Position pow(., p)) unten
	 * @return
	 */
	double pNorm(double[] vector, int p) {
		// Computes (sum of |x_i|^p)^(1/p). For example, p=2 with (3, 4) gives 5, and p=1 gives 7.
		double retval = 0;

		for (int i = 0; i < vector.length; i++) {
			retval += Math.pow(java.lang.Math.abs(vector[i]), p);
		}
		return Math.pow(retval, (double) 1 / p);
	}

	/**
	 * Vectors of different lengths throw rather than being compared.
	 */
	double euclideanDistance(double[] a, double[] b, int p) throws LSHMathException {
		if (a.length != b.length) {
			throw new LSHMathException();
		}
		double[] diff = new double[a.length];
		for (int i = 0; i < a.length; i++) {
			diff[i] = a[i] - b[i];
		}
		return pNorm(diff, p);
	}

	/**
	 * Creates the metric with the classical Euclidean norm (2).
	 */
	public LSHEuclideanMetric() {}

	/**
	 * 
	 * @param myNorm specifies the norm of the metric. Use 2 for classical Euclidean metric
	 * @throws LSHMathException
	 */
	public LSHEuclideanMetric(int myNorm) throws LSHMathException  {
		// The norm must be positive, because pNorm raises the sum to the power 1/p.
		if (myNorm <= 0)  {
			throw new LSHMathException();
		} else
			norm = myNorm;
	}

	/**
	 * Implementation used by the IndexedImageDatabase's findSimilarImages
	 * @return eucliean distance
	 */
	public double calculateDistance(double[] vector1, double[] vector2) throws LSHMathException {
		return (euclideanDistance(vector1, vector2, norm));
	}

}
