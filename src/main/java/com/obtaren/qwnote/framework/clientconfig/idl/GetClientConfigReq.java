/*
 * Empty request for getConfig; decode has no cases, so every incoming index is ignored.
 */
package com.obtaren.qwnote.framework.clientconfig.idl;

import app.codec.Decodable;

public final class GetClientConfigReq implements Decodable{

	public GetClientConfigReq(){}
	@Override
	public void decode(int index, Object value) {
		switch (index) {
        }
        return;
	}
}
