package com.vellanix.fo.client;

//currently empty
public interface BrokerStatusListener {

}
