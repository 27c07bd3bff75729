package miralix.prog.fastsimj2.components;

import miralix.prog.fastsimj2.FSJVehicleModelParameters;

/**
 * Motor loss model: fits a degree-4 polynomial from output to input power and another from input
 * to output, built once per vehicle.
 */
public class ElectMotorModel {

private float maxOutPowerKW;
private float maxKWIn;
private float minMotorEff;
private float[] aCoeff,bCoeff;

public float minMotorEff() {
	return minMotorEff;
}

/**
 * Output is clamped to 0..maxOutPowerKW before the polynomial is evaluated, so requests beyond the
 * rating return the input at full rating.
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
		// Coefficients are stored highest power first, so index length-1-i pairs with x to the
		// power i.
		inPow += (xp * aCoeff[aCoeff.length-1-i]);
		xp *= x;
	}
    return inPow;
}

/**
 * Inverse of inputPowerKW, clamped to 0..maxKWIn, from a separate fit, so the two are only
 * approximately inverse.
 */
public float outputPowerKW(float inPowerKW) {
	float x = inPowerKW;
	if(x < 0.0f)
		x = 0.0f;
	if(x>maxKWIn)
		x = maxKWIn;
	float outPow = 0.0f;
	float xp = 1.0f;
	for(int i=0; i<bCoeff.length; i++) {
		outPow += (xp * bCoeff[bCoeff.length-1-i]);
		xp *= x;
	}
    return outPow;
}

private static int polyOrder() {
	return 4;
}

/**
 * Points are dense below 1% load, where efficiency changes fastest, to steer the fit there.
 */
private static float[] fitPtsFracOutKW() {
	float[] fitsPts = {
			0.0f,
			0.001f,	0.002f,	0.003f,	0.004f,	0.005f,	0.006f,	0.007f,	0.008f,	0.01f,
			0.02f,	0.03f,	0.04f,	0.05f,	0.1f,	0.15f,	0.2f,	0.25f,	0.3f,	0.35f,
			0.4f,	0.45f,	0.5f,	0.55f,	0.6f,	0.65f,	0.7f,	0.75f,	0.8f,	0.85f,
			0.9f,	0.95f,	1.0f
	};
	return fitsPts;
}

/**
 * Load fraction at which the motor nearly reaches peak efficiency; for example maxKW = 50 gives
 * about -0.06*3.91+0.24 ≈ 0.005, so 0.095; above about 55 kW the log term is clamped to 0, giving
 * 0.09.
 */
private static float point2loadFrac(float maxKW) {
	float lineFitAdd = -0.06f*(float)Math.log(maxKW)+0.24f;
	return 0.09f+Math.max(lineFitAdd, 0.0f);
}

public ElectMotorModel(FSJVehicleModelParameters vehModel) {
	maxOutPowerKW = vehModel.maxMotorKw;
	//data points to suit vehicle model
	float[] x4 = {0.0f, point2loadFrac(maxOutPowerKW), 0.65f, 1.0f};
	// Efficiency curve knots: 0.3 at zero load, 98% of (peak - 0.01) at the knee and at full load,
	// and (peak - 0.01) at 65% load.
	float[] y4 = {0.3f, 0.98f*(vehModel.motorPeakEff-0.01f), vehModel.motorPeakEff-0.01f, 0.98f*(vehModel.motorPeakEff-0.01f)};

	minMotorEff = y4[0];
	// Input power at full rated output, dividing by the full-load efficiency.
	maxKWIn = maxOutPowerKW/y4[y4.length-1];
	//array of lookup load fractions
	float[] powFracs = fitPtsFracOutKW();
	//prepare fits
	float[] x = new float[powFracs.length];
	float[] y = new float[powFracs.length];
	prepCoeff(x, y, x4, y4, powFracs);
	//calculate coefficients
	aCoeff = new float[polyOrder()+1];
	bCoeff = new float[polyOrder()+1];
	calcCoeff(x, y, aCoeff);
	// The same points fitted with axes swapped give the inverse mapping.
	calcCoeff(y, x, bCoeff);
}

//subroutine for initialization, prepares data for poly fit
private void prepCoeff(float[] x, float[] y, float[] x4, float[] y4, float[] powFracts) {
	for(int i=0; i<powFracts.length; i++) {
		x[i] = powFracts[i]*maxOutPowerKW;
		// Input power equals output over efficiency; at zero load x is 0, so y is 0 regardless of
		// efficiency.
		y[i] = x[i]/linInterpolate(x4, y4, powFracts[i]);
	}
}

//subroutine for initialization
private static float linInterpolate(float[] xs, float[] ys, float x) {
	if(x<=xs[0])
		return ys[0];
	if(x>=xs[xs.length-1])
		return ys[xs.length-1];

	int intervalID = 0;
	// Assumes xs rises strictly; the bounds checks above guarantee the loop stops before running
	// past the end.
	while(xs[intervalID+1]<x)
		intervalID++;
	float x1 = xs[intervalID];
	float x2 = xs[intervalID+1];
	float z = (x-x1)/(x2-x1);
	return ys[intervalID] + z*(ys[intervalID+1]-ys[intervalID]);
}

//subroutine for initialization, takes x,y points and calculates the coeff of polynomial fit
private static void calcCoeff(float[] x, float[] y, float[] coeff) {
	// normal equations, matrix multiplications
	int nDim = polyOrder()+1;
	// With fewer points than coefficients the system is shrunk to fit the data.
	if(nDim > x.length)
		nDim = x.length;
	// Holds x^8 down to x^0, enough for every x^(i+j) entry of the normal matrix.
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
			coeff[nDim-1-i] += y[k] * xps[xps.length-1-i];
		}
	}
	// Normal matrix is symmetric positive definite for distinct x values, which a Cholesky solve
	// requires.
	choleskySolve(mat, coeff);
}

//subroutine for initialization, calculates the x to power from heigher to lower
private static void calcPows(float[] xp, float x) {
	xp[xp.length-1] = 1.0f;
	for(int i=1; i<xp.length; i++) {
		xp[xp.length-1-i] = x*xp[xp.length-i];
	}
}

//subroutine for initialization 
private static void choleskySolve(double[][] mat, float[] vect) {
	double[] vectd = new double[vect.length];
	for(int i=0; i<vect.length; i++)
		vectd[i] = vect[i];
	// Overwrites mat with its factor L, mirrored above the diagonal, so the same array serves as L
	// and its transpose.
	choleskyDecompose(mat);
	//solve Ly = b
	for(int i=0; i<vect.length; i++) {
		double sumPrev = 0.0d;
		for(int j=0; j<i; j++) {
			sumPrev += mat[i][j]*vectd[j];
		}
		vectd[i] = (vectd[i] - sumPrev)/mat[i][i];
	}
	//solve UX = y
	for (int i=vect.length-1; i>=0 ; i--) {
		double sumRH = 0.0d;
		for(int j=i+1; j<vect.length; j++) {
			sumRH += mat[i][j]*vectd[j];
		}
		vectd[i] = (vectd[i] - sumRH)/mat[i][i];
	}
	for(int i=0; i<vect.length; i++)
		vect[i] = (float)vectd[i];
}

//subroutine for initialization 
private static void choleskyDecompose(double[][] mat) {
	
	int n = mat.length;
	for(int i=0; i<n; i++) {
		//processing column # i
		mat[i][i] = Math.sqrt(mat[i][i]);
		for (int j=i+1; j<n; j++) {
			//divide the column below the diagonal
			mat[j][i] = mat[j][i]/mat[i][i];
			mat[i][j] = mat[j][i];
		}
		//shrink the matrix
		for (int j=i+1; j<n; j++) {
			//cut diagonal kernel
			mat[j][j] = mat[j][j]-mat[i][j]*mat[i][j];
			for (int k=j+1; k<n; k++) {
				mat[j][k] = mat[j][k]-mat[i][j]*mat[i][k];
				mat[k][j] = mat[j][k]; 
			}
		}
	}
}
	
}
