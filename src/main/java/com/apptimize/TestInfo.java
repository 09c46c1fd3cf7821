/*
 * The method name is stored as the StringValue's value, so getMethodName simply calls getString.
 * ExperimentStore.getTestInfos finds these entries by their type.
 */
package com.apptimize;

// The variant of one test: the name of the test method to run is its string value.
public class TestInfo extends StringValue implements ApptimizeTestInfo
{
    private final String testName;

    public TestInfo(String testName, String methodName, boolean isDefault, Long variantId, Long testId) {
        super(methodName, isDefault);
        this.testName = testName;
    }

    @Override
    public String getTestName() {
        return testName;
    }

    public String getMethodName() {
        return getString();
    }
}
