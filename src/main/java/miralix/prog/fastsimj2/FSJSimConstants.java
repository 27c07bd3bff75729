package miralix.prog.fastsimj2;

/**
 * Physical constants and unit conversions used by the simulation. The fields are public so a
 * caller can change them before handing the object to FASTSimJ2.
 */
public class FSJSimConstants {
	
	/**
	 * These are instance fields, so changing them on one object affects only the simulators given
	 * that object.
	 */
	public float gravity = 9.81f; //gravitational acceleration, m/s^2
	public float airDensity = 1.2f; //air density at sea level, kg/m^3
	
	public float mphPerMps = 2.23694f; //miles per hour in one m/s
	public float metersPerMile = 1609.344f; //meters in one mile
	
	public float kWhPerGGE = 33.7f; //energy in one gallon of gasoline equivalent, kWh
	public float kWhPerGalDiesel = 37.7f; //lower heating value of one gallon of diesel, kWh
}
