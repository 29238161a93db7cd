// Stand-in for Fresco's rounding parameters: a type only, since the stand-in rounds no corners.
package com.facebook.drawee.generic;

public class RoundingParams {
}
