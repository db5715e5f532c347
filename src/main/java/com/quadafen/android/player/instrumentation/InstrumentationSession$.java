package com.quadafen.android.player.instrumentation;

import com.quadafen.mgmt.SafeCloseable;

public class InstrumentationSession$ implements SafeCloseable
{

	@Override
	public void close() { }
}
