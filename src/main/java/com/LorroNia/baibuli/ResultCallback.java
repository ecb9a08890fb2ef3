/*
 * Passes the lookup result for one AudioItem to the owner's handleLoadResult.
 */
package com.LorroNia.baibuli;

final class ResultCallback implements LookupCallbacks.LoadListener {
	private final Audioplayer_1617638294_5b0f450849 owner;
	private final AudioItem item;
	
	
	ResultCallback(Audioplayer_1617638294_5b0f450849 owner, AudioItem item) { 
		super(); 
		this.owner = owner;
		this.item = item;
	}
	
	
	@Override
	public final void onResult(LoadResult result) { 
		Audioplayer_1617638294_5b0f450849.handleLoadResult(owner, item, result);
	}
	
	
	@Override
	public final void onMessage(String message, int code) {
		// Only codes -3 and -1 store the message as the owner's error message; messages with other
		// codes are dropped.
		if(code == -3 || code == -1) {
			owner.errorMessage = message; 
		}
	}
}

// ResultCallback
