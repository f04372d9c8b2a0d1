package com.soltador.ir.ui.shares;

// Side panel of the multi-year review; YearFragment only declares a field of it.
public class YearSidePanel {
}
