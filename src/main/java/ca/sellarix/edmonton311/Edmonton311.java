/*
 * Empty subclass of Spot that adds nothing and inherits all of Spot's behaviour.
 */
package ca.sellarix.edmonton311;

import com.fenrovan.spot.Spot;

public class Edmonton311 extends Spot {

}
