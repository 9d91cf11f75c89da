/*
 * Builds and holds the cached packets used to show captcha item frames to players under check, and
 * keeps the on-disk captcha cache in step with the current settings. onLoad first builds per-size
 * item-frame spawn, metadata and remove packets. It then hashes each captcha kind's settings,
 * hands the set of hashes to the cleanup utility, and starts a 5-second task that marks dirty
 * captcha holders as deleted on disk. Animation data (a one-thread timer plus per-frame metadata
 * packets) is built separately through loadAnimationDataForCaptcha. Both animation loaders return
 * early when already loaded, and unload resets them to null. Each animation tick runs on the timer
 * thread and passes matching checks to their connection's event loop.
 */
package net.caltano.nullcordx.cache;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.md_5.bungee.protocol.Protocol;
import net.md_5.bungee.protocol.ProtocolConstants;
import net.caltano.nullcordx.LocalScheduler;
import net.caltano.nullcordx.ManagerComponent;
import net.caltano.nullcordx.NullCordXImpl;
import net.caltano.nullcordx.NullCordXLogger;
import net.caltano.nullcordx.antibot.CheckingFactoriesImpl;
import net.caltano.nullcordx.antibot.captcha.AnimatedFramesEntityMetaListData;
import net.caltano.nullcordx.antibot.captcha.BufferedGif;
import net.caltano.nullcordx.antibot.captcha.settings.CaptchaDataSettings;
import net.caltano.nullcordx.antibot.captcha.tasks.CacheCleanupUtils;
import net.caltano.nullcordx.antibot.captcha.tasks.captcha.filecache.CombinedCaptchaFileCacheType;
import net.caltano.nullcordx.antibot.captcha.tasks.resizer.ResizedGif;
import net.caltano.nullcordx.antibot.virtual.VirtualConnector;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedCaptchaCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedFramedPuzzleCheck;
import net.caltano.nullcordx.antibot.virtual.checks.AnimatedHandCaptchaCheck;
import net.caltano.nullcordx.api.cache.ByteBufPacket;
import net.caltano.nullcordx.api.cache.CachedCaptchaManager;
import net.caltano.nullcordx.api.checking.AbstractChecking;
import net.caltano.nullcordx.api.utils.location.DirectionType;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedCaptchaImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesAnimatedFramedPuzzleImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesFramedCaptchaImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesFramedPuzzleImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesImpl;
import net.caltano.nullcordx.cache.cachedframes.CachedFramesPickCaptchaImpl;
import net.caltano.nullcordx.config.AntibotSettings;
import net.caltano.nullcordx.config.CaptchaSettings;
import net.caltano.nullcordx.config.ConfigSettings;
import net.caltano.nullcordx.config.bungee.BungeeCordSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.AnimatedFramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.AnimatedHandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedCaptchaSettings;
import net.caltano.nullcordx.config.captcha.FramedPuzzleSettings;
import net.caltano.nullcordx.config.captcha.HandCaptchaSettings;
import net.caltano.nullcordx.config.captcha.PickCaptchaSettings;
import net.caltano.nullcordx.libs.google.inject.Inject;
import net.caltano.nullcordx.libs.google.inject.Singleton;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectMap;
import net.caltano.nullcordx.libs.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import net.caltano.nullcordx.protocol.EntityMetadata;
import net.caltano.nullcordx.protocol.EntityMetadataFieldType;
import net.caltano.nullcordx.protocol.EntityMetadataIndexType;
import net.caltano.nullcordx.protocol.ProtocolEntityType;
import net.caltano.nullcordx.protocol.ProtocolItemFrameRotationType;
import net.caltano.nullcordx.protocol.ProtocolItemType;
import net.caltano.nullcordx.protocol.ProtocolSpawnEntityFrameRotation;
import net.caltano.nullcordx.protocol.RotationData;
import net.caltano.nullcordx.protocol.SlotData;
import net.caltano.nullcordx.protocol.packets.RemoveEntitiesPacket;
import net.caltano.nullcordx.protocol.packets.SetEntityMetadataPacket;
import net.caltano.nullcordx.protocol.packets.SpawnEntityPacket;
import net.caltano.nullcordx.tasks.SafeScheduledTask;

@Singleton
public class CachedCaptchaManagerImpl extends ManagerComponent implements CachedCaptchaManager {

  /**
   * Mixed into every settings hash, so raising it changes every hash string and with it every
   * cache subdirectory name under the global captcha cache directory.
   */
  public static final int CAPTCHA_CACHE_VERSION = 4;

  /**
   * Runs the periodic dirty-captcha check scheduled in initDirtyCaptchaCheckTask.
   */
  private final LocalScheduler localScheduler;

  /*
  Cache used only for hand captcha
   */
  private final CachedCaptchaPacketsImpl<CachedMapDataPacket> cachedHandCaptchaPackets = new CachedCaptchaPacketsImpl<>("HandCaptcha");

  /*
  Cache used only for animated hand captcha
   */
  private final CachedCaptchaPacketsImpl<CachedFramesImpl<CachedMapDataPacket>> cachedAnimatedHandCaptchaPackets = new CachedCaptchaPacketsImpl<>("AnimatedHandCaptcha");

  /*
  Cache used only for framed captcha
   */
  private final CachedCaptchaPacketsImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> cachedFramedCaptchaPackets = new CachedCaptchaPacketsImpl<>("FramedCaptcha");

  /**
   * Cache for animated framed captcha; its element type takes its own type as the type argument,
   * as written.
   */
  private final CachedCaptchaPacketsImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> cachedAnimatedFramedCaptchaPackets = new CachedCaptchaPacketsImpl<>("AnimatedFramedCaptcha");

  /*
  Cache used only for framed puzzle
   */
  private final CachedCaptchaPacketsImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> cachedFramedPuzzlePackets = new CachedCaptchaPacketsImpl<>("FramedPuzzle");

  /**
   * Cache for animated framed puzzle; its element type takes its own type as the type argument,
   * like the animated framed captcha cache above.
   */
  private final CachedCaptchaPacketsImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> cachedAnimatedFramedPuzzlePackets = new CachedCaptchaPacketsImpl<>("AnimatedFramedPuzzle");

  /*
  Cache used only for pick captcha
   */
  private final CachedCaptchaPacketsImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> cachedPickCaptchaPackets = new CachedCaptchaPacketsImpl<>("PickCaptcha");

  /**
   * Item-frame packets keyed by frame row and column, built in loadFramedCaptcha. onUnload
   * iterates it with no null check, so onLoad must have finished before unload.
   */
  private PerRaCStorage<CachedEntityFrameDataImpl> cachedEntityFrameData;

  /**
   * Null means the animation timer is not running; loadAnimatedCaptchaTimer creates it and
   * unloadAnimatedCaptchaTimer shuts it down and sets it back to null.
   */
  private ScheduledExecutorService animatedCaptchaTimer = null;

  /**
   * Per-size animation metadata; null means not loaded, which is the sentinel both the loader and
   * the unloader test.
   */
  private PerRaCStorage<AnimatedFramesEntityMetaListData> animatedFramesEntityMetaData = null;

  /**
   * Each hash stays "none" until initDirtyCaptchaCheckTask runs; after that it is the subdirectory
   * name for that captcha kind inside the global captcha cache directory.
   */
  private String handCaptchaSettingsHash = "none";
  private String animatedHandCaptchaSettingsHash = "none";
  private String framedCaptchaSettingsHash = "none";
  private String animatedFramedCaptchaSettingsHash = "none";
  private String framedPuzzleSettingsHash = "none";
  private String animatedFramedPuzzleSettingsHash = "none";
  private String pickCaptchaSettingsHash = "none";

  @Inject
  public CachedCaptchaManagerImpl(
      NullCordXLogger logger, NullCordXImpl nullCordX,
      LocalScheduler localScheduler) {
    super(logger, nullCordX, "CachedCaptchaManager");
    this.localScheduler = localScheduler;
  }

  /**
   * Frame data is built before the hashes and dirty-check task are set up, so
   * cachedEntityFrameData is in place by the time the periodic task starts.
   */
  @Override
  protected void onLoad(ForkJoinPool executor) {
    loadFramedCaptcha(executor);
    initDirtyCaptchaCheckTask();
  }

  @Override
  protected void onUnload() {
    // Shuts down the animation timer, waiting up to 5 seconds for it, and releases animation
    // metadata before the packet caches below are released.
    unloadAnimationDataForCaptcha();
    this.cachedHandCaptchaPackets.release();

    this.cachedAnimatedHandCaptchaPackets.release();

    this.cachedFramedCaptchaPackets.release();

    this.cachedAnimatedFramedCaptchaPackets.release();

    this.cachedFramedPuzzlePackets.release();

    this.cachedAnimatedFramedPuzzlePackets.release();

    this.cachedPickCaptchaPackets.release();


    // Releases the packets of every row-and-column entry built by loadFramedCaptcha.
    for (CachedEntityFrameDataImpl entity : cachedEntityFrameData.getAllData()) {
      entity.release();
    }
  }

  /**
   * Must run once per load. It fills the seven hash fields, runs the cleanup with them, and only
   * then schedules the task that reads those fields as directory names.
   */
  private void initDirtyCaptchaCheckTask() {
    handCaptchaSettingsHash = createCaptchaSettingsHash("hand_captcha",
        HandCaptchaSettings.IMP);
    animatedHandCaptchaSettingsHash = createCaptchaSettingsHash(
        "animated_hand_captcha", AnimatedHandCaptchaSettings.IMP);
    framedCaptchaSettingsHash = createCaptchaSettingsHash("framed_captcha",
        FramedCaptchaSettings.IMP);
    animatedFramedCaptchaSettingsHash = createCaptchaSettingsHash(
        "animated_framed_captcha", AnimatedFramedCaptchaSettings.IMP);
    framedPuzzleSettingsHash = createCaptchaSettingsHash("framed_puzzle",
        FramedPuzzleSettings.IMP);
    animatedFramedPuzzleSettingsHash = createCaptchaSettingsHash(
        "animated_framed_puzzle", AnimatedFramedPuzzleSettings.IMP);
    pickCaptchaSettingsHash = createCaptchaSettingsHash("pick_captcha",
        PickCaptchaSettings.IMP);

    // The cleanup gets the hashes still in use; the set collapses any equal hashes into one entry.
    Set<String> hashes = new HashSet<>();
    hashes.add(handCaptchaSettingsHash);
    hashes.add(animatedHandCaptchaSettingsHash);
    hashes.add(framedCaptchaSettingsHash);
    hashes.add(animatedFramedCaptchaSettingsHash);
    hashes.add(framedPuzzleSettingsHash);
    hashes.add(animatedFramedPuzzleSettingsHash);
    hashes.add(pickCaptchaSettingsHash);

    // The callback receives the count reported by the cleanup and logs it at INFO.
    CacheCleanupUtils.doCleanup(this.logger,
        CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY, hashes,
        (logger, count) -> logger.log(Level.INFO,
            "Deleted " + count + " outdated cached captcha files."));

    // First runs 5 seconds after load, then 5 seconds after each run ends. Each run checks all
    // seven caches, each against its own hash directory, in a fixed order.
    localScheduler.scheduleWithFixedDelay(new SafeScheduledTask(this.logger) {
      @Override
      public void doTask() {
        checkDirtyCaptcha(cachedHandCaptchaPackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                handCaptchaSettingsHash));

        checkDirtyCaptcha(cachedAnimatedHandCaptchaPackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                animatedHandCaptchaSettingsHash));

        checkDirtyCaptcha(cachedFramedCaptchaPackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                framedCaptchaSettingsHash));

        checkDirtyCaptcha(cachedAnimatedFramedCaptchaPackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                animatedFramedCaptchaSettingsHash));

        checkDirtyCaptcha(cachedFramedPuzzlePackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                framedPuzzleSettingsHash));

        checkDirtyCaptcha(cachedAnimatedFramedPuzzlePackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                animatedFramedPuzzleSettingsHash));

        checkDirtyCaptcha(cachedPickCaptchaPackets,
            new File(CaptchaDataSettings.GLOBAL_CAPTCHA_CACHE_DIRECTORY,
                pickCaptchaSettingsHash));
      }
    }, 5, 5, TimeUnit.SECONDS);
  }

  /**
   * Marks on disk every holder that has become dirty and is not yet deleted. It writes
   * <cacheDirectory>/<holder number>/mark_deleted.tmp and then flags the holder deleted, so each
   * holder is handled once. For example, holder 7 under hash "123" gives
   * GLOBAL/123/7/mark_deleted.tmp.
   */
  private <T extends ByteBufPacket> void checkDirtyCaptcha(
      CachedCaptchaPacketsImpl<T> cachedCaptchaPackets,
      File cacheDirectory) {
    CaptchaDataSettings captchaDataSettings = this.nullCordX.getCaptchaGenerator()
        .getCaptchaDataSettings();
    // Nothing is checked while the captcha generator has no data settings.
    if (captchaDataSettings == null) {
      return;
    }

    // With file caching set to NONE there is nothing on disk to mark.
    if (captchaDataSettings.getCaptchaFileCacheType() == CombinedCaptchaFileCacheType.NONE) {
      return;
    }

    CaptchaHolderImpl<T>[] holders = cachedCaptchaPackets.getCaptchas();
    // A cache that has not been filled yet returns null holders and is skipped.
    if (holders == null) {
      return;
    }

    for (CaptchaHolderImpl<T> holder : holders) {
      if (!holder.isActuallyDirty()) {
        continue;
      }

      // Already-marked holders are skipped, so the marker file is not rewritten on every 5-second
      // pass.
      if (holder.isDeleted()) {
        continue;
      }

      File captchaNumberCache = new File(cacheDirectory,
          String.valueOf(holder.getNumber()));

      if (!captchaNumberCache.exists()) {
        captchaNumberCache.mkdirs();
      }

      File markDeletedFile = new File(captchaNumberCache, "mark_deleted.tmp");
      if (!markDeletedFile.exists()) {
        // If creating the marker fails, the RuntimeException leaves this method before setDeleted.
        // That holder stays unmarked, and the rest of this pass, including later caches, is
        // skipped.
        try {
          markDeletedFile.createNewFile();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }

      // Set only after the marker file exists, so a holder is flagged deleted only once its marker
      // is on disk.
      holder.setDeleted(true);
    }
  }

  /**
   * Builds item-frame data for every row and column count between the checking factories' minimum
   * and maximum. Each entry is made by the lambda below through loadNow on the given executor. The
   * field is assigned only after loadNow returns.
   */
  private void loadFramedCaptcha(ForkJoinPool executor) {
    CheckingFactoriesImpl checkingFactories = this.nullCordX.getCaptchaGenerator()
        .getCheckingFactories();
    PerRaCStorage<CachedEntityFrameDataImpl> cachedEntityFrameData = new PerRaCStorage<>(
        CachedEntityFrameDataImpl.class, checkingFactories.getMinFrameRow(),
        checkingFactories.getMaxFrameRow(), checkingFactories.getMinFrameColumn(),
        checkingFactories.getMaxFrameColumn());
    cachedEntityFrameData.loadNow(executor, (frameRow, frameColumn) -> {
      var location = AntibotSettings.IMP.ANTIBOT.DIMENSION.LOCATION;

      // The grid is pushed back along X by the larger of the two counts divided by the distance
      // modifier.
      int centerX = (int) Math.round(Math.max(frameColumn, frameRow)
          / AntibotSettings.IMP.ANTIBOT.DIMENSION.ITEM_FRAME.DISTANCE_MODIFIER);
      // centerY and centerZ half-centre the grid. For example, 3 columns give round(1.5) - 1 = 1
      // and 4 rows give round(2.0) = 2. With location Y 100, currentY is 99, so columns 3 to 1 sit
      // at Y 102 down to 100.
      int centerY = (int) Math.round((double) frameColumn / 2) - 1;
      int centerZ = (int) Math.round((double) frameRow / 2);

      int currentX = (int) (location.X - centerX);
      int currentY = (int) (location.Y - centerY);
      int currentZ = (int) (location.Z - centerZ);

      List<CachedSpawnEntityItemFramePacketImpl> itemFrames = new ArrayList<>();
      // EnumMap with one LinkedHashMap per rotation type, filled in the loop below so every
      // rotation has an entry for every frame.
      Map<ProtocolItemFrameRotationType, Map<Integer, ByteBufPacket>> cachedMetaDataForFrames = new EnumMap<>(
          ProtocolItemFrameRotationType.class);

      for (ProtocolItemFrameRotationType rotation : ProtocolItemFrameRotationType.values()) {
        cachedMetaDataForFrames.put(rotation,
            new LinkedHashMap<>());
      }

      List<Integer> entityFramesList = new ArrayList<>();
      Int2ObjectMap<ByteBufPacket> cachedEmptyMetadata = new Int2ObjectOpenHashMap<>();

      // Entity ids and map ids rise together, so in every grid entity 250 shows map 1, 251 shows
      // map 2, and so on. A 4-by-3 grid uses entities 250 to 261 and maps 1 to 12.
      int countEntityId = ENTITY_ITEM_FRAME_ID_START;
      int countMapId = 1;
      // Every frame in the grid is spawned facing east.
      ProtocolSpawnEntityFrameRotation entityFrameRotation = ProtocolSpawnEntityFrameRotation.EAST;
      DirectionType directionType = DirectionType.EAST;

      // Goes from the top column down and from the highest row down, so the first id pair lands at
      // the top, highest-Z corner.
      for (int column = frameColumn; column > 0; column--) {
        for (int row = frameRow; row > 0; row--) {

          double localX = currentX;
          double localY = currentY + column;
          double localZ = currentZ + row;

          // Each spawn packet is built with a fresh random UUID and stored next to its entity id,
          // map id, position and direction.
          itemFrames.add(new CachedSpawnEntityItemFramePacketImpl(
              net.caltano.nullcordx.cache.CachedPacket.create(
                  new SpawnEntityPacket(
                      countEntityId,
                      UUID.randomUUID(),
                      ProtocolEntityType.ITEM_FRAME,
                      localX, localY, localZ,
                      0, entityFrameRotation.getDegrees(),
                      entityFrameRotation.getDegrees(),
                      entityFrameRotation,
                      0, 0, 0
                  ), Protocol.FILTER
              ), countEntityId,
              countMapId, localX, localY, localZ, directionType
          ));

          // One metadata packet per rotation type, each putting this frame's filled map in the
          // frame with that rotation. The LinkedHashMap keeps entity ids in creation order; the
          // later shuffle does not change it.
          for (ProtocolItemFrameRotationType rotationType : ProtocolItemFrameRotationType.values()) {
            List<EntityMetadata> entityMetadata = new ArrayList<>();
            entityMetadata.add(new EntityMetadata(
                EntityMetadataIndexType.ITEM_FRAME_ITEM,
                EntityMetadataFieldType.SLOT,
                new SlotData(ProtocolItemType.FILLED_MAP, 1,
                    countMapId)
            ));
            entityMetadata.add(new EntityMetadata(
                EntityMetadataIndexType.ITEM_FRAME_ROTATION,
                EntityMetadataFieldType.VAR_INT,
                new RotationData(rotationType)
            ));
            cachedMetaDataForFrames.get(rotationType).put(
                countEntityId,
                net.caltano.nullcordx.cache.CachedPacket.create(
                    new SetEntityMetadataPacket(countEntityId, entityMetadata),
                    Protocol.FILTER));
          }

          // The empty variant sets the frame's item slot to AIR, keyed by entity id, for clearing
          // a frame.
          List<EntityMetadata> entityMetadata = new ArrayList<>();
          entityMetadata.add(new EntityMetadata(
              EntityMetadataIndexType.ITEM_FRAME_ITEM,
              EntityMetadataFieldType.SLOT,
              new SlotData(ProtocolItemType.AIR, 1,
                  countMapId)));
          cachedEmptyMetadata.put(countEntityId,
              net.caltano.nullcordx.cache.CachedPacket.create(
                  new SetEntityMetadataPacket(countEntityId, entityMetadata),
                  Protocol.FILTER));

          entityFramesList.add(countEntityId);
          countEntityId++;
          countMapId++;
        }
      }

      // Only spawn order and the id list are shuffled; the remove packets below take the shuffled
      // id order.
      Collections.shuffle(itemFrames);
      Collections.shuffle(entityFramesList);

      // One remove packet for all frames of this size, plus one single-id remove packet per frame
      // in the list below, which is shuffled again.
      ByteBufPacket removeEntitiesPacket = net.caltano.nullcordx.cache.CachedPacket.create(
          new RemoveEntitiesPacket(entityFramesList),
          Protocol.FILTER);

      List<ByteBufPacket> removeEntitiesLegacyPacket = new ArrayList<>();

      for (int id : entityFramesList) {
        ByteBufPacket legacyPacket = net.caltano.nullcordx.cache.CachedPacket.create(
            new RemoveEntitiesPacket(Collections.singletonList(id)),
            Protocol.FILTER);
        removeEntitiesLegacyPacket.add(legacyPacket);
      }

      Collections.shuffle(removeEntitiesLegacyPacket);

      // unmodifiableMap is shallow, so the per-rotation inner maps and cachedEmptyMetadata can
      // still be changed.
      return new CachedEntityFrameDataImpl(frameRow, frameColumn,
          Collections.unmodifiableList(itemFrames),
          Collections.unmodifiableMap(cachedMetaDataForFrames),
          cachedEmptyMetadata, removeEntitiesPacket,
          Collections.unmodifiableList(removeEntitiesLegacyPacket));
    });
    this.cachedEntityFrameData = cachedEntityFrameData;
  }

  private void unloadAnimationDataForCaptcha() {
    unloadAnimatedCaptchaTimer();
    unloadAnimatedFramesEntityMetaData();
  }

  /**
   * shutdown stops further ticks and awaitTermination waits at most 5 seconds. An interrupt is
   * only logged, and the field is nulled in every case so a later load builds a fresh timer.
   */
  private void unloadAnimatedCaptchaTimer() {
    // don't unload if it's not loaded
    if (this.animatedCaptchaTimer == null) {
      return;
    }

    try {
      this.animatedCaptchaTimer.shutdown();
      this.animatedCaptchaTimer.awaitTermination(5, TimeUnit.SECONDS);
    } catch (InterruptedException e) {
      logger.log(Level.SEVERE,
          "Failed to shutdown animation captcha scheduler", e);
    }

    this.animatedCaptchaTimer = null;
  }

  private void unloadAnimatedFramesEntityMetaData() {
    // don't unload if it's not loaded
    if (this.animatedFramesEntityMetaData == null) {
      return;
    }

    // Releases every rotation-data packet set of every animation frame for every grid size, then
    // drops the storage.
    for (AnimatedFramesEntityMetaListData data : this.animatedFramesEntityMetaData.getAllData()) {
      for (CachedItemFrameRotationDataImpl itemFrameRotationData : data.getData()) {
        itemFrameRotationData.release();
      }
    }

    this.animatedFramesEntityMetaData = null;
  }

  /**
   * Safe to call repeatedly: both steps return early when their data already exists, and
   * unloadAnimationDataForCaptcha resets both.
   */
  public void loadAnimationDataForCaptcha(ForkJoinPool executor) {
    loadAnimatedCaptchaTimer();
    loadAnimatedFramesEntityMetaData(executor);
  }

  private void loadAnimatedCaptchaTimer() {
    // don't load if it's already loaded
    if (this.animatedCaptchaTimer != null) {
      return;
    }

    // Up to three animation tasks share this single thread, so a slow tick delays the others.
    this.animatedCaptchaTimer = Executors.newScheduledThreadPool(1,
        new ThreadFactoryBuilder().setNameFormat("NullCordX-CaptchaAnimation-%d")
            .build());

    CheckingFactoriesImpl checkingFactories = this.nullCordX.getCaptchaGenerator()
        .getCheckingFactories();

    // Each enabled animated kind gets its own fixed-delay task with its own delay in milliseconds.
    // Its predicate picks only checks of that kind's class.
    if (checkingFactories.isNeedGenerateAnimatedHandCaptcha()) {
      long delay = AnimatedHandCaptchaSettings.IMP.ANIMATED_HAND_CAPTCHA.ANIMATION_DELAY;
      this.animatedCaptchaTimer.scheduleWithFixedDelay(
          new AnimationTask(this.logger, this.nullCordX,
              abstractChecking -> abstractChecking instanceof AnimatedHandCaptchaCheck),
          delay, delay, TimeUnit.MILLISECONDS);
    }

    if (checkingFactories.isNeedGenerateAnimatedFramedCaptcha()) {
      long delay = AnimatedFramedCaptchaSettings.IMP.ANIMATED_FRAMED_CAPTCHA.ANIMATION_DELAY;
      this.animatedCaptchaTimer.scheduleWithFixedDelay(
          new AnimationTask(this.logger, this.nullCordX,
              abstractChecking -> abstractChecking instanceof AnimatedFramedCaptchaCheck),
          delay, delay, TimeUnit.MILLISECONDS);
    }

    if (checkingFactories.isNeedGenerateAnimatedFramedPuzzle()) {
      long delay = AnimatedFramedPuzzleSettings.IMP.ANIMATED_FRAMED_PUZZLE.ANIMATION_DELAY;
      this.animatedCaptchaTimer.scheduleWithFixedDelay(
          new AnimationTask(this.logger, this.nullCordX,
              abstractChecking -> abstractChecking instanceof AnimatedFramedPuzzleCheck),
          delay, delay, TimeUnit.MILLISECONDS);
    }
  }

  private void loadAnimatedFramesEntityMetaData(ForkJoinPool executor) {
    // don't load if it's already loaded
    if (this.animatedFramesEntityMetaData != null) {
      return;
    }

    CheckingFactoriesImpl checkingFactories = this.nullCordX.getCaptchaGenerator()
        .getCheckingFactories();

    this.animatedFramesEntityMetaData = new PerRaCStorage<>(
        AnimatedFramesEntityMetaListData.class,
        checkingFactories.getMinFrameRow(), checkingFactories.getMaxFrameRow(),
        checkingFactories.getMinFrameColumn(),
        checkingFactories.getMaxFrameColumn());

    // Frame count is the largest frame count among all gifs, read from each gif's 1-by-1 entry,
    // but never below getMaxAnimationFrames. For example, gifs of 12 and 20 frames with a minimum
    // of 16 give 20.
    int maxFrames = 0;

    List<ResizedGif> resizedGifs = this.nullCordX.getCaptchaGenerator()
        .getCaptchaDataSettings().getAllGifs();
    if (resizedGifs != null) {
      for (ResizedGif resizedGif : resizedGifs) {
        BufferedGif bufferedGif = resizedGif.getStorage().getDataByRaC(1, 1);
        int size = bufferedGif.getFrames().size();
        if (size > maxFrames) {
          maxFrames = size;
        }
      }
    }

    if (maxFrames < checkingFactories.getMaxAnimationFrames()) {
      maxFrames = checkingFactories.getMaxAnimationFrames();
    }

    int finalMaxFrames = maxFrames;
    this.animatedFramesEntityMetaData.loadNow(executor,
        (frameRow, frameColumn) -> {
          List<CachedItemFrameRotationDataImpl> framesAndEntityData = new ArrayList<>();

          // One rotation-data set per animation frame, numbered from 1, so index frame - 1 in the
          // list holds frame number frame.
          for (int frame = 1; frame <= finalMaxFrames; frame++) {
            CachedItemFrameRotationDataImpl cachedItemFrameRotationData = new CachedItemFrameRotationDataImpl();

            // mapId starts at (frame - 1) times rows times columns and is incremented before each
            // use. With 2 rows and 3 columns, frame 2 pairs entity 250 with map 7 and 251 with map
            // 8. Frame 1 pairs entity 250 with map 1, as loadFramedCaptcha does.
            int maxMapId = frame * (frameRow * frameColumn);
            int mapId = maxMapId - (frameRow * frameColumn);

            for (int countEntityId = ENTITY_ITEM_FRAME_ID_START;
                countEntityId <= (frameRow * frameColumn)
                    + ENTITY_ITEM_FRAME_ID_START;
                countEntityId++) {
              mapId++;

              for (ProtocolItemFrameRotationType rotationType : ProtocolItemFrameRotationType.values()) {
                List<EntityMetadata> entityMetadata = new ArrayList<>();
                entityMetadata.add(new EntityMetadata(
                    EntityMetadataIndexType.ITEM_FRAME_ITEM,
                    EntityMetadataFieldType.SLOT,
                    new SlotData(ProtocolItemType.FILLED_MAP, 1,
                        mapId)
                ));
                entityMetadata.add(new EntityMetadata(
                    EntityMetadataIndexType.ITEM_FRAME_ROTATION,
                    EntityMetadataFieldType.VAR_INT,
                    new RotationData(rotationType)
                ));

                // Stored per rotation type and entity id, with the same two-field metadata shape
                // as the static frames in loadFramedCaptcha.
                cachedItemFrameRotationData.add(rotationType, countEntityId,
                    net.caltano.nullcordx.cache.CachedPacket.create(
                        new SetEntityMetadataPacket(countEntityId,
                            entityMetadata),
                        Protocol.FILTER));
              }

            }

            framesAndEntityData.add(cachedItemFrameRotationData);
          }

          return new AnimatedFramesEntityMetaListData(framesAndEntityData);
        });
  }

  /**
   * Combines the cache version, the supported-version flag, the network compression threshold, the
   * cached-packet compression level, the global captcha settings, the kind name and the kind's own
   * settings. The int result is turned to decimal text, which can be negative such as "-42" and is
   * used as a directory name.
   */
  private static String createCaptchaSettingsHash(String data,
      Object object) {
    return String.valueOf(Objects.hash(CAPTCHA_CACHE_VERSION,
        ProtocolConstants.SUPPORTED_VERSION_IDS_CHANGED,
        BungeeCordSettings.IMP.NETWORK_COMPRESSION_THRESHOLD,
        ConfigSettings.IMP.PERFORMANCE.COMPRESSION.CACHED_PACKET.LEVEL,
        CaptchaSettings.IMP,
        data,
        object));
  }

  public LocalScheduler getLocalScheduler() {
    return localScheduler;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedMapDataPacket> getCachedHandCaptchaPackets() {
    return cachedHandCaptchaPackets;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedFramesImpl<CachedMapDataPacket>> getCachedAnimatedHandCaptchaPackets() {
    return cachedAnimatedHandCaptchaPackets;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedFramesFramedCaptchaImpl<CachedMapDataPacket>> getCachedFramedCaptchaPackets() {
    return cachedFramedCaptchaPackets;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedFramesAnimatedFramedCaptchaImpl<CachedMapDataPacket>>> getCachedAnimatedFramedCaptchaPackets() {
    return cachedAnimatedFramedCaptchaPackets;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedFramesFramedPuzzleImpl<CachedMapDataPacket>> getCachedFramedPuzzlePackets() {
    return cachedFramedPuzzlePackets;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedFramesAnimatedFramedPuzzleImpl<CachedMapDataPacket>>> getCachedAnimatedFramedPuzzlePackets() {
    return cachedAnimatedFramedPuzzlePackets;
  }

  @Override
  public CachedCaptchaPacketsImpl<CachedFramesPickCaptchaImpl<CachedMapDataPacket>> getCachedPickCaptchaPackets() {
    return cachedPickCaptchaPackets;
  }

  /**
   * Null until onLoad has run loadFramedCaptcha.
   */
  public PerRaCStorage<CachedEntityFrameDataImpl> getCachedEntityFrameData() {
    return cachedEntityFrameData;
  }

  /**
   * Null whenever animation data is not loaded.
   */
  public ScheduledExecutorService getAnimatedCaptchaTimer() {
    return animatedCaptchaTimer;
  }

  public PerRaCStorage<AnimatedFramesEntityMetaListData> getAnimatedFramesEntityMetaData() {
    return animatedFramesEntityMetaData;
  }

  public String getHandCaptchaSettingsHash() {
    return handCaptchaSettingsHash;
  }

  public String getAnimatedHandCaptchaSettingsHash() {
    return animatedHandCaptchaSettingsHash;
  }

  public String getFramedCaptchaSettingsHash() {
    return framedCaptchaSettingsHash;
  }

  public String getAnimatedFramedCaptchaSettingsHash() {
    return animatedFramedCaptchaSettingsHash;
  }

  public String getFramedPuzzleSettingsHash() {
    return framedPuzzleSettingsHash;
  }

  public String getAnimatedFramedPuzzleSettingsHash() {
    return animatedFramedPuzzleSettingsHash;
  }

  public String getPickCaptchaSettingsHash() {
    return pickCaptchaSettingsHash;
  }

  /**
   * First entity id given to item frames. Each grid takes consecutive ids from here, and the
   * animation metadata uses the same range.
   */
  public static final int ENTITY_ITEM_FRAME_ID_START = 250;

  /**
   * One instance per enabled animated captcha kind, each scheduled on the shared animation timer.
   */
  private static class AnimationTask extends SafeScheduledTask {

    private final NullCordXImpl nullCordX;
    private final Predicate<AbstractChecking> predicate;

    public AnimationTask(Logger logger, NullCordXImpl nullCordX,
        Predicate<AbstractChecking> predicate) {
      super(logger);
      this.nullCordX = nullCordX;
      this.predicate = predicate;
    }

    @Override
    public void doTask() {
      // Runs on the timer thread and only chooses connectors. It skips disconnected or completed
      // ones, those with no current check, non-animated checks, and checks the predicate rejects.
      for (VirtualConnector connector : nullCordX.getUserManager()
          .getAllCheckingUsers()) {
        if (!connector.isConnected() || connector.isCompleted()) {
          continue;
        }

        AbstractChecking checking = connector.getCurrentChecking();

        if (checking == null) {
          continue;
        }

        if (!(checking instanceof AnimatedCaptchaCheck)) {
          continue;
        }

        AnimatedCaptchaCheck animatedCaptchaCheck = (AnimatedCaptchaCheck) checking;

        if (!predicate.test(checking)) {
          continue;
        }

        // The animation step runs on the connection's own event loop. State is checked again there
        // because the connector may disconnect or complete between this choice and that run.
        connector.getChannel().getHandle().eventLoop().execute(() -> {
          if (!connector.isConnected() || connector.isCompleted()) {
            return;
          }

          animatedCaptchaCheck.handleAnimation(true);
        });
      }
    }
  }

}
