package miralix.prog.fastsimj2.components;

import miralix.prog.fastsimj2.FSJVehicleModelParameters;

/**
 * Engine model: a degree-4 polynomial fit of fuel input power against shaft output power, plus the
 * output at which fitted efficiency peaks.
 */
public class FuelConverterModel {

	private float maxOutPowerKW;
	private float powerAtMaxEffKW;
	private float[] aCoeff;
	
	/**
	 * Output is clamped to 0..maxOutPowerKW before the polynomial is evaluated.
	 */
	public float inputPowerKW(float outPowerKW) {
		float x = outPowerKW;
		if(x < 0.0f)
			x = 0.0f;
		if(x>maxOutPowerKW)
			x = maxOutPowerKW;
		float inPow = 0.0f;
		float xp = 1.0f;
		for(int i=0; i<aCoeff.length; i++) {
			inPow += (xp * aCoeff[aCoeff.length-1-i]);
			xp *= x;
		}
	    return inPow;
	}
	
	public float powerAtMaxEffKW() {
		return powerAtMaxEffKW;
	}

	private static int polyOrder() {
		return 4;
	}

	private static int nFitPoints() {
		return 21;
	}
	
	public FuelConverterModel(FSJVehicleModelParameters vehModel) {
		maxOutPowerKW = vehModel.maxFuelConvKw;
		//data points to suit vehicle model type
		float[] x4_SI = {0.0f, 0.1f, 0.28f, 1.0f};
		float[] x4_AT = {0.0f, 0.1f, 0.4f, 1.0f};
		float[] x4_DZ = {0.0f, 0.1f, 0.4f, 1.0f};

		float[] y4_SI = {0.1f, 0.28f, 0.36f, 0.26f};
		float[] y4_AT = {0.08f, 0.36f, 0.36f, 0.31f};
		float[] y4_DZ = {0.12f, 0.31f, 0.36f, 0.33f};

		//prepare fits
		float[] x = new float[nFitPoints()];
		float[] y = new float[nFitPoints()];
		// Only the three enum constants are handled; x and y stay zero otherwise.
		switch (vehModel.fcEffType) {
			case sparkIgnition:
				prepCoeff(x, y, x4_SI, y4_SI);
				break;
			case atkinson:
				prepCoeff(x, y, x4_AT, y4_AT);
				break;
			case diesel:
				prepCoeff(x, y, x4_DZ, y4_DZ);
				break;
		}
		//calculate coefficients
		calcCoeff(x, y);
	}

	//subroutine for initialization, prepares data for poly fit
	private void prepCoeff(float[] x, float[] y, float[] x4, float[] y4) {
		int nDiv = x.length-1;
		for(int i=0; i<=nDiv; i++) {
			// 21 evenly spaced loads: nDiv = 20 gives steps of 5% from 0 to 100%.
			float z = (float)i/nDiv;
			x[i] = z*maxOutPowerKW;
			y[i] = x[i]/linInterpolate(x4, y4, z);
		}
	}
	
	//subroutine for initialization
	private static float linInterpolate(float[] xs, float[] ys, float x) {
		if(x<=xs[0])
			return ys[0];
		if(x>=xs[xs.length-1])
			return ys[xs.length-1];

		int intervalID = 0;
		while(xs[intervalID+1]<x)
			intervalID++;
		float x1 = xs[intervalID];
		float x2 = xs[intervalID+1];
		float z = (x-x1)/(x2-x1);
		return ys[intervalID] + z*(ys[intervalID+1]-ys[intervalID]);
	}
	
	//subroutine for initialization, takes x,y points and calculates the coeff of polynomial fit
	private void calcCoeff(float[] x, float[] y) {
		// normal equations, matrix multiplications
		int nDim = polyOrder()+1;
		if(nDim > x.length)
			nDim = x.length;
		aCoeff = new float[nDim];
		float[] xps = new float[2*polyOrder()+1];
		double[][] mat = new double[nDim][nDim];
		for(int k=0; k<x.length; k++) {
			calcPows(xps, x[k]);
			for(int i=0; i<nDim; i++) {
				//matrix symmetric, can be optimized
				mat[i][i] += xps[2*i];
				for(int j=i+1; j<nDim; j++) {
					mat[i][j] += xps[i+j];
					mat[j][i] = mat[i][j];
				}
			}
			for(int i=0; i<nDim; i++) {
				//multiplication to prepare y vector
				aCoeff[nDim-1-i] += y[k] * xps[xps.length-1-i];
			}
		}
		// Gauss-Jordan elimination without pivoting, relying on nonzero diagonals of the normal
		// matrix.
		gjSolve(mat, aCoeff);
		float maxModelEff = 0.0f;
		powerAtMaxEffKW = 0.0f;
		// Starts at 1 to skip zero output, where efficiency is 0/input; ties keep the lower power.
		for(int i=1; i<x.length; i++) {
			float curEff = x[i]/inputPowerKW(x[i]);
			if(curEff > maxModelEff) {
				maxModelEff = curEff;
				powerAtMaxEffKW = x[i];
			}
		}
	}

	//subroutine for initialization, calculates the x to power from heigher to lower
	private static void calcPows(float[] xp, float x) {
		xp[xp.length-1] = 1.0f;
		for(int i=1; i<xp.length; i++) {
			xp[xp.length-1-i] = x*xp[xp.length-i];
		}
	}

	//subroutine for initialization 
	private static void gjSolve(double[][] mat, float[] vect) {
		for(int i=0; i<vect.length; i++) {
			//processing diagonal # i
			double piv = mat[i][i];
			//divide the row
			for (int j=i+1; j<vect.length; j++) {
				mat[i][j] = mat[i][j]/piv;
			}
			vect[i] = (float)(vect[i]/piv);
			//shrink the matrix
			for (int j=0; j<i; j++) {
				double mult = -mat[j][i]; 	//multiplier
				for (int k=i+1; k<vect.length; k++) {
					mat[j][k] = mat[j][k]+mult*mat[i][k];
				}
				vect[j] = vect[j]+(float)(mult*vect[i]); 
			}
			//shrink the matrix
			for (int j=i+1; j<vect.length; j++) {
				double mult = -mat[j][i]; 	//multiplier
				for (int k=i+1; k<vect.length; k++) {
					mat[j][k] = mat[j][k]+mult*mat[i][k];
				}
				vect[j] = vect[j]+(float)(mult*vect[i]); 
			}
		}
	}
}
