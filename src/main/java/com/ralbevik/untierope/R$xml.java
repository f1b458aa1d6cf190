/*
 * Holds integer resource IDs for the app's XML resources, so that code can refer to each resource
 * by a named constant instead of a raw number.
 */
package com.ralbevik.untierope;

public final class R$xml {
  /**
   * Each ID packs the package, the type and an entry index, and the entry index counts up from
   * zero within this block.
   */
  public static final int bd_file_paths = 0x7f130000;

  public static final int com_tencent_ysdk_fileprovider_path = 0x7f130001;

  public static final int file_paths = 0x7f130002;

  public static final int gdt_file_path = 0x7f130003;

  public static final int ksad_file_paths = 0x7f130004;

  public static final int mtg_provider_paths = 0x7f130005;

  public static final int network_security_config = 0x7f130006;

  public static final int share_provider_paths = 0x7f130007;

  public static final int standalone_badge = 0x7f130008;

  public static final int standalone_badge_gravity_bottom_end = 0x7f130009;

  public static final int standalone_badge_gravity_bottom_start = 0x7f13000a;

  public static final int standalone_badge_gravity_top_start = 0x7f13000b;

  public static final int tt_file_paths = 0x7f13000c;

  /**
   * The private constructor stops any instance from being created.
   */
  private R$xml() {}
}
