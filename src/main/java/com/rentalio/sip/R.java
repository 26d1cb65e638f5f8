package com.rentalio.sip;

public final class R
{
   private R ()
   {
   }
}
