/*
 * Fixed set of kinds an application can be tagged with.
 */
package de.valvilio.logback.domain;

public enum ApplicationType {
    MICROSERVICE,
    JOB,
    MODULE
}
