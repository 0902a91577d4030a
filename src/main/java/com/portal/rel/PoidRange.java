package com.portal.rel;

import java.math.BigInteger;

/**
*  This is a data container class used to contain POID range values 
*  
*/
class PoidRange  {
   
    /**
     *  start poid of the range
     */
    public BigInteger   startPoid;

     /**
     *  end poid of the range
     */
    public BigInteger   endPoid;

     /**
     *  increment value of the range
     */
    public int          incrementBy;
}
