/*
 * Stand-in for com.huawei.hmf.tasks.OnCompleteListener (Huawei HMS Core is not served by any
 * registry).
 */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
