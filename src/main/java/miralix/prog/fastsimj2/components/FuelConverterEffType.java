/*
 * Picks the fuel converter efficiency curve; its CSV code is ordinal plus one.
 */
package miralix.prog.fastsimj2.components;

public enum FuelConverterEffType {
	sparkIgnition,
	atkinson,
	diesel;
}
