package com.galretec.mohamad;
