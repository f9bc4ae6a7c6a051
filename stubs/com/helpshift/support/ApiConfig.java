// Stand-in for Helpshift (a support service; the served AAR needs the pre-AndroidX support library).
package com.helpshift.support;

/**
 * Keeps only the contact-us setting, ALWAYS by default; the conversation flag is ignored.
 */
public final class ApiConfig {
  final Integer enableContactUs;

  private ApiConfig(Builder builder) {
    enableContactUs = builder.enableContactUs;
  }

  public static class Builder {
    private Integer enableContactUs = Support.EnableContactUs.ALWAYS;

    public Builder setEnableContactUs(Integer enableContactUs) {
      this.enableContactUs = enableContactUs;
      return this;
    }

    public Builder setGotoConversationAfterContactUs(boolean value) {
      return this;
    }

    public ApiConfig build() {
      return new ApiConfig(this);
    }
  }
}
