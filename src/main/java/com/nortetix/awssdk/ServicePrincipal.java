/*
 * Maps each supported AWS service to the principal string written into a role's trust-policy
 * Principal.Service list.
 */
package com.nortetix.awssdk;

public enum ServicePrincipal
{
    SNS("sns.amazonaws.com"),
    EVENTBRIDGE("events.amazonaws.com"),
    EC2("ec2.amazonaws.com"),
    SSM("ssm.amazonaws.com"),

    ;
    private final String principal;
    ServicePrincipal(String principal) {this.principal = principal;}

    public String getPrincipal()
    {
        return principal;
    }
}
