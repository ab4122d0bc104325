package com.fenrovan.spot.models;

import java.io.Serializable;

/**
 * What a report detail is. It travels in its DetailFragment's arguments.
 */
public class DetailDefinition implements Serializable {
}
