package com.branonex.android.core.domain.test

import com.branonex.android.core.common.test.UnitTest

/**
 * A base class for domain layer unit test classes.
 */
public abstract class DomainUnitTest : UnitTest()
