/*
 * Mediates rewarded video across the smashes list inherited from BaseSmashManager, each a
 * RewardedVideoSmash with its own adapter and MEDIATION_STATE. initSmashes starts up to maxActive
 * of them. When a smash loses its video, initNextSmash starts another and updateAvailability
 * recomputes the overall state. lastAvailability, null before the first report, decides through
 * shouldNotifyAvailability when the ListenerForwarder hears onPlayable.
 */
package com.galvotor.proguard;

import com.synovan.AbstractSmash;
import com.synovan.NetworkStateReceiver;

import java.util.Iterator;

public class RewardedVideoManager extends BaseSmashManager implements SmashListener, NetworkStateReceiver.ConnectivityListener {
   public final String tag = RewardedVideoManager.class.getSimpleName();
   public ListenerForwarder listener;
   public NetworkStateReceiver networkReceiver;

   public RewardedVideoManager(int sid) {
      super(sid);
   }

   /**
    * After a close the overall state becomes unavailable, and every other NOT_AVAILABLE smash
    * fetches again; the closed one is skipped because startLoad requests it itself.
    */
   public void onSmashClosed(RewardedVideoSmash closedSmash) {
      StringUtils.newBuilder("onRewardedVideoAdClosed : ").append(closedSmash.instanceName).toString();
      this.lastAvailability = false;

      for(AbstractSmash smash : this.smashes) {
         StringUtils.newBuilder("smash : ").append(smash.instanceName).
                 append(", state : ").
                 append(smash.state).toString();
         if (smash.state == AbstractSmash.MEDIATION_STATE.NOT_AVAILABLE &&
                 !smash.instanceName.equals(closedSmash.instanceName)) {
            ((RewardedVideoSmash)smash).requestVideo();
         }
      }

      if (this.listener == null) return;
      this.listener.onClose();
   }

   /**
    * Returns null when no adapter is built or initialization throws; a throw marks the smash
    * INIT_FAILED.
    */
   public final synchronized AdapterBase startSmash(RewardedVideoSmash smash) {
      AdapterBase adapter = AdapterManager.INSTANCE.loadFromJson(smash.config);
      if (adapter != null) {
         adapter.setRewardVideoSid(this.rewardVideoSid);
         smash.adapter = adapter;
         smash.setState(AbstractSmash.MEDIATION_STATE.INITIATED);

         try {
            String appKey = this.appKey;
            AdapterBase smashAdapter = smash.adapter;
            if (smashAdapter != null) {
               smashAdapter.addRewardedVideoListener(smash);
               smash.adapter.initRewardedVideo(appKey, smash.jsonConfig, smash);
            }
         } catch (Throwable e) {
            smash.setState(AbstractSmash.MEDIATION_STATE.INIT_FAILED);
            adapter = null;
         }
      }

      return adapter;
   }

   public synchronized void initSmashes() {
      int count = 0;

      // Stops early once initNextSmash starts nothing: with maxActive 3 and two startable smashes,
      // the third pass returns null.
      while(count < this.maxActive && count < this.smashes.size()) {
         if (this.initNextSmash() == null) {
            break;
         }

         ++count;
      }
   }

   /**
    * An empty list also counts as all failed, since 0 equals 0.
    */
   public final synchronized boolean allSmashesFailed() {
      boolean allFailed = false;

      int failedCount = 0;

      for(AbstractSmash smash : this.smashes) {
         AbstractSmash.MEDIATION_STATE state = smash.state;
         if (state == AbstractSmash.MEDIATION_STATE.INIT_FAILED || state == AbstractSmash.MEDIATION_STATE.NOT_AVAILABLE || state == AbstractSmash.MEDIATION_STATE.EXHAUSTED) {
            ++failedCount;
         }
      }

      if (this.smashes.size() == failedCount) {
         allFailed = true;
      }

      return allFailed;
   }

   public final synchronized boolean isFirstSmashReady() {
      Iterator<AbstractSmash> iterator = this.smashes.iterator();
      if (iterator.hasNext()) {
         AbstractSmash.MEDIATION_STATE state = iterator.next().state;
         if (state != AbstractSmash.MEDIATION_STATE.NOT_INITIATED && state != AbstractSmash.MEDIATION_STATE.INITIATED) {
            state = AbstractSmash.MEDIATION_STATE.AVAILABLE;
         }
      }

      return true;
   }

   /**
    * Asks each adapter rather than the stored state, and returns at the first smash that has a
    * video.
    */
   public boolean hasPlayableSmash() {
      synchronized(this) {
         Iterator<AbstractSmash> iterator = this.smashes.iterator();

         boolean available;
         do {
            if (!iterator.hasNext()) {
               return false;
            }

            available = ((RewardedVideoSmash)iterator.next()).isAvailable();
         } while(!available);

         return available;
      }
   }

   /**
    * Walks the list in order, counting smashes that are AVAILABLE or INITIATED, and stops once
    * that count reaches maxActive. The first NOT_INITIATED smash is started; if its start fails it
    * is marked INIT_FAILED and the walk goes on.
    */
   public final AdapterBase initNextSmash() {
      AdapterBase adapter = null;
      int readyCount = 0;

      for(int i = 0; i < this.smashes.size() && adapter == null; ++i) {
         AbstractSmash smash = this.smashes.get(i);
         if (smash.state != AbstractSmash.MEDIATION_STATE.AVAILABLE
                 && smash.state != AbstractSmash.MEDIATION_STATE.INITIATED) {
            if (smash.state == AbstractSmash.MEDIATION_STATE.NOT_INITIATED) {
               adapter = this.startSmash((RewardedVideoSmash)smash);
               if (adapter == null) {
                  smash.setState(AbstractSmash.MEDIATION_STATE.INIT_FAILED);
               }
            }
         } else {
            ++readyCount;
            if (readyCount >= this.maxActive) {
               break;
            }
         }
      }

      return adapter;
   }

   /** Back online with nothing to show: every network loads again. */
   public void onAvailabilityCheck(boolean availability) {
      if (availability && !hasPlayableSmash()) {
         retryAllSmashes();
      }
   }

   public synchronized void retryAllSmashes() {
      for(AbstractSmash smash : this.smashes) {
         StringUtils.newBuilder("smash : ").append(smash.instanceName).
                 append(", state : ").
                 append(smash.state).toString();
         ((RewardedVideoSmash)smash).requestVideo();
      }

   }

   /**
    * A smash marked AVAILABLE whose adapter has nothing goes to onSmashAvailabilityChanged(false),
    * which starts the next smash, and the walk then continues.
    */
   public synchronized void showNextSmash() {
      for(int i = 0; i < this.smashes.size(); ++i) {
         AbstractSmash smash = this.smashes.get(i);
         if (smash.state == AbstractSmash.MEDIATION_STATE.AVAILABLE || ((RewardedVideoSmash)smash).isAvailable()) {
            RewardedVideoSmash videoSmash = (RewardedVideoSmash)smash;
            if (videoSmash.isAvailable()) {
               this.showSmash(smash);
               return;
            }

            this.onSmashAvailabilityChanged(false, videoSmash);
         }
      }

   }

   public final synchronized void showSmash(AbstractSmash smash) {
      RewardedVideoSmash videoSmash = (RewardedVideoSmash)smash;
      RewardedVideoAdapter adapter = videoSmash.adapter;
      if (adapter != null) {
         adapter.showRewardedVideo(videoSmash.jsonConfig, videoSmash);
      }
   }

   /**
    * Before the first report, available is reported at once but unavailable only when
    * allSmashesFailed. After that, a switch to true is reported at once, while a switch to false
    * waits until no smash is AVAILABLE. For example, last true, input false and one smash still
    * AVAILABLE returns false and keeps true.
    */
   public final synchronized boolean shouldNotifyAvailability(boolean available) {
      boolean shouldNotify = false;
      if (this.lastAvailability == null) {
         if (available) {
            this.lastAvailability = true;
            shouldNotify = true;
         } else if (this.allSmashesFailed()) {
            this.lastAvailability = false;
            shouldNotify = true;
         }
      } else if (available && !this.lastAvailability) {
         this.lastAvailability = true;
         shouldNotify = true;
      } else if (!available && this.lastAvailability) {
         if (!this.hasAvailableSmash()) {
            this.lastAvailability = false;
            shouldNotify = true;
         }
      }

      return shouldNotify;
   }

   /**
    * A gain notifies onPlayable only if the overall state switches to available.
    */
   public synchronized void onSmashAvailabilityChanged(boolean hasAvailability,
                                                       RewardedVideoSmash smash) {
      if (!hasAvailability) {
         this.initNextSmash();
         this.updateAvailability();
      } else if (this.shouldNotifyAvailability(true)) {
         ListenerForwarder forwarder = this.listener;
         if (forwarder == null) return;
         forwarder.onPlayable();
      }

   }

   public final synchronized boolean hasAvailableSmash() {
      boolean available = false;

      for(AbstractSmash smash : this.smashes) {
         if (smash.state == AbstractSmash.MEDIATION_STATE.AVAILABLE) {
            available = true;
            break;
         }
      }

      return available;
   }

   /**
    * EXHAUSTED smashes call loadAd, which for a RewardedVideoSmash sets AVAILABLE or NOT_AVAILABLE
    * from its adapter, so the check just below sees the new state.
    */
   public final synchronized void updateAvailability() {
      this.isFirstSmashReady();
      boolean available = false;

      for(AbstractSmash smash : this.smashes) {
         if (smash.state == AbstractSmash.MEDIATION_STATE.EXHAUSTED) {
            smash.loadAd();
         }

         if (smash.state == AbstractSmash.MEDIATION_STATE.AVAILABLE) {
            available = true;
         }
      }

      // Only a switch to available reaches the listener; a switch to unavailable just updates
      // lastAvailability.
      if (this.shouldNotifyAvailability(available) && available && this.listener != null) {
         this.listener.onPlayable();
      }

   }
}
