/*
 * Declares a task that can run on an executor as a Callable yielding Boolean.
 */
package vn.lansaria.fms.client.loadbalancing;

import java.util.concurrent.Callable;

public class HealcheckTask implements Callable<Boolean> {
	
	@Override
	public Boolean call(){
		return null;
	}
}
