package com.torrotro.xlplatform.documentation;

import java.lang.annotation.Documented;

/**
 * Stand-in for the platform's documentation annotation, which no registry serves: it marks a
 * type as public API and does nothing else.
 */
@Documented
public @interface PublicApi {
}
