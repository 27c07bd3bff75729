/*
 * Drive train kinds; the vehicle CSV stores ordinal plus one, so keep this order.
 */
package miralix.prog.fastsimj2.components;

public enum VehicleDriveTrainType {
	cv,
	hev,
	phev,
	bev;

}
