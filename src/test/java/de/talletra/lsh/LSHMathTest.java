/*
 * Pins down the arithmetic the hashing rests on, one rule per test. The rules cover primality,
 * projection with flooring, and folding projections into a table index that stays in range even
 * when sums turn negative or overflow. They also cover bounded random weights, argument checks
 * that throw LSHMathException, and the p-norm distance. Each test calls the static helpers or
 * constructors directly with small hand-picked numbers.
 */
package de.talletra.lsh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The rules that hashing and distances rest on: LSHMath, LSHEuclideanMetric and LSHTable.
 */
class LSHMathTest {
	@Test
	void isPrimeTellsPrimesFromEvenOddAndSmallNumbers() {
		// 2 is the one even prime among these.
		for (int n : new int[] { 2, 3, 5, 1009 }) {
			assertTrue(LSHMath.isPrime(n), Integer.toString(n));
		}
		// Negatives, 0 and 1 are not prime, nor are 9 and 25, odd numbers whose only factor is
		// their root.
		for (int n : new int[] { -7, 0, 1, 4, 9, 25, 1000 }) {
			assertFalse(LSHMath.isPrime(n), Integer.toString(n));
		}
	}

	@Test
	void projectionFloorsTowardsNegativeInfinity() throws Exception {
		// 23.5·1 plus 4, over 10, is 2.75, which floors to 2; the second case gives -0.05, which
		// floors to -1 where a cast to int would give 0.
		assertEquals(2, LSHMath.projectRandom(new double[] { 23.5 }, new double[] { 1 }, 4, 10));
		assertEquals(-1, LSHMath.projectRandom(new double[] { 0.5 }, new double[] { -1 }, 0, 10));
	}

	@Test
	void tableIndexStaysInRangeForNegativeSums() throws Exception {
		// -7·1 is -7, and -7 taken modulo 5 in the non-negative sense is 2, where Java's % alone
		// would give -2.
		assertEquals(2, LSHMath.getHashTableIndexFromProjectionsVector(new int[] { -7 }, new int[] { 1 }, 5));
		// MAX_VALUE·3 overflows int; whatever the sum becomes, the index must still land in 0 to
		// 1008.
		int index = LSHMath.getHashTableIndexFromProjectionsVector(new int[] { Integer.MAX_VALUE, 2 }, new int[] { 3, 7 }, 1009);
		assertTrue(index >= 0 && index < 1009);
	}

	@Test
	void randomIntegerWeightsStayInTheirRange() throws Exception {
		// Each of the 50 weights must lie between -3 inclusive and 3 exclusive.
		for (int weight : LSHMath.createRandomIntegerWeights(50, 3)) {
			assertTrue(weight >= -3 && weight < 3, Integer.toString(weight));
		}
	}

	@Test
	void argumentChecksThrow() {
		// Mismatched lengths and zero arguments are each rejected with LSHMathException instead of
		// producing a result.
		assertThrows(LSHMathException.class, () -> LSHMath.dotProduct(new double[2], new double[3]));
		assertThrows(LSHMathException.class, () -> LSHMath.createWeightVectors(0, 3));
		assertThrows(LSHMathException.class, () -> LSHMath.createErrorCorrectionValues(2, 0));
		assertThrows(LSHMathException.class, () -> LSHMath.createRandomIntegerWeights(2, 0));
		assertThrows(LSHMathException.class, () -> LSHMath.getProjectionsVector(new double[1], new double[2][1], new double[1], 1));
		assertThrows(LSHMathException.class, () -> LSHMath.getHashTableIndexFromProjectionsVector(new int[1], new int[2], 5));
		assertThrows(LSHMathException.class, () -> LSHMath.getHashTableIndexFromProjectionsVector(new int[1], new int[1], 0));
	}

	@Test
	void metricTakesThePNormOfTheDifference() throws Exception {
		// For (1,1) and (4,5) the differences are 3 and 4: the 2-norm is 5, the 1-norm 3 + 4 = 7.
		assertEquals(5, new LSHEuclideanMetric(2).calculateDistance(new double[] { 1, 1 }, new double[] { 4, 5 }), 1e-9);
		assertEquals(7, new LSHEuclideanMetric(1).calculateDistance(new double[] { 1, 1 }, new double[] { 4, 5 }), 1e-9);
		// The no-argument metric also rejects vectors of unequal length; p = 0 is refused when the
		// metric is built.
		assertThrows(LSHMathException.class, () -> new LSHEuclideanMetric().calculateDistance(new double[2], new double[3]));
		assertThrows(LSHMathException.class, () -> new LSHEuclideanMetric(0));
	}

	@Test
	void tableRefusesASizeThatIsNotPrime() {
		// The mapper is made with 1000, which is not prime, and the table constructor refuses it.
		assertThrows(LSHMathException.class, () -> new LSHTable(new LSHMemoryHashTableDataMapper(1000), 1, 1,
				new double[][] { { 1 } }, new double[] { 0 }, 1, new int[] { 1 }, new LSHCeddExtractor()));
	}
}
