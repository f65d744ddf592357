// Stand-in for the platform SDK's deprecation marker.
package kd.sdk.annotation;

public @interface SdkDeprecated {
}
