/*
 * The two realms a route can belong to; every route must name one.
 */
package mx.raldaro.runway.spi.model;

public enum Realm { APPLICATION, TENANT }
