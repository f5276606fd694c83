/*
 * Simulates a hanging cloth as a square grid of spring-linked particles and draws it as smooth
 * curves in a Processing sketch. setup builds the grid and pins its two top corners. Each draw
 * frame advances the physics, moves any grabbed particle to the mouse, bounces particles off a
 * rectangular border, then redraws every row and column. mousePressed stores the particle nearest
 * the mouse in the shared anchor field, which draw drags while the button is held; mouseReleased
 * then pins or frees it and clears the field.
 */
import processing.core.PApplet;

import traer.physics.Particle;
import traer.physics.ParticleSystem;

public class Cloth3 extends PApplet {

    int screenWidth = 400;
    int screenHeight = 400;

    //cloth config variables
    int gridSize = 10;
    float springStrength = 1.0f;
    float springDamping = 0.1f;
    float particleMass = 0.1f;

    //particle system config variables
    float physicsStep = 0.2f;

    //other config variables
    float bounce = 0.8f;
    float xBoundsMin = 10;
    /**
     * Derived from the screen size at field initialization, giving 390 with the default 400 width,
     * so particles stay 10 pixels inside every edge.
     */
    float xBoundsMax = screenWidth - 10;
    float yBoundsMin = 10;
    float yBoundsMax = screenHeight - 10;

    ParticleSystem physics;
    //two dimensional grid of particles
    Particle[][] particles;
    Particle[] anchors;

    /**
     * Set by mousePressed and cleared by mouseReleased, so draw reads it only while the button is
     * down.
     */
    Particle anchor;

    public void settings() {
        size(screenWidth, screenHeight);
    }

    public void setup() {
        smooth();
        noFill();
        frameRate(60);

        //create particle system
        physics = new ParticleSystem(0.2f, 0.005f);

        //create particles
        particles = new Particle[gridSize][gridSize];
        // Integer division happens before the float conversion: 400 / 2 = 200, and 200 / 10 = 20,
        // so the grid spans x 100 to 280 and y 20 to 200.
        float xSpacing = (width / 2) / gridSize;
        float ySpacing = (height / 2) / gridSize;
        for (int row = 0; row < gridSize; ++row) {
            for (int col = 0; col < gridSize; ++col) {

                //create particle at row/col index
                float particleX = col * xSpacing + width / 4;
                float particleY = row * ySpacing + 20;
                particles[row][col] = physics.makeParticle(particleMass, particleX, particleY, 0);

                if (col > 0) {
                    Particle a = particles[row][col - 1];
                    Particle b = particles[row][col];
                    // Horizontal springs also take ySpacing as their rest length, which is 20 at
                    // the default size, the same as the grid spacing.
                    physics.makeSpring(a, b, springStrength, springDamping, ySpacing);
                }

                if (row > 0) {
                    Particle a = particles[row - 1][col];
                    Particle b = particles[row][col];
                    physics.makeSpring(a, b, springStrength, springDamping, ySpacing);
                }
            }
        }

        //pin the top corners in place
        particles[0][0].makeFixed();
        particles[0][gridSize - 1].makeFixed();

        anchors = new Particle[4];
        anchors[0] = particles[0][0];
        anchors[1] = particles[0][gridSize - 1];
        anchors[2] = particles[gridSize - 1][0];
        anchors[3] = particles[gridSize - 1][gridSize - 1];
    }

    public void draw() {

        //update the particle positions each frame
        physics.tick(physicsStep);

        //user controlled anchor point
        if (mousePressed) {
            // Runs after tick so the mouse position wins this frame; clearing velocity stops the
            // motion built up by the springs from carrying the particle away.
            anchor.position().set(mouseX, mouseY, 0);
            anchor.velocity().clear();
        }

        // draw the mesh
        background(255);

        //handle collisions
        for (int m = 0; m < gridSize; ++m) {
            for (int n = 0; n < gridSize; ++n) {
                Particle p = particles[m][n];

                float x = p.position().x();
                float y = p.position().y();

                float xVel = p.velocity().x();
                float yVel = p.velocity().y();

                // A particle past a border is clamped onto it and its velocity component is
                // reversed and scaled by bounce, so an x velocity of -5 becomes 4.
                if (x < xBoundsMin) {
                    xVel *= -1 * bounce;
                    p.position().set(xBoundsMin, y, 0);
                    p.velocity().set(xVel, yVel, 0);
                } else if (x > xBoundsMax) {
                    xVel *= -1 * bounce;
                    p.position().set(xBoundsMax, y, 0);
                    p.velocity().set(xVel, yVel, 0);
                }

                if (y < yBoundsMin) {
                    yVel = yVel * -1 * bounce;
                    // Re-reads x because the horizontal clamp above may have moved it.
                    p.position().set(p.position().x(), yBoundsMin, 0);
                    p.velocity().set(xVel, yVel, 0);
                } else if (y > yBoundsMax) {
                    yVel = yVel * -1 * bounce;
                    p.position().set(p.position().x(), yBoundsMax, 0);
                    p.velocity().set(xVel, yVel, 0);
                }
            }
        }

        //iterate rows
        for (int i = 0; i < gridSize; i++) {
            beginShape();
                // The first and last points are repeated because curveVertex treats the end points
                // as control points; without them, the curve would skip the outer particles.
                curveVertex(particles[i][0].position().x(), particles[i][0].position().y());
                //iterate columns
                for (int j = 0; j < gridSize; j++) {
                    curveVertex(particles[i][j].position().x(), particles[i][j].position().y());
                }
                curveVertex(particles[i][gridSize - 1].position().x(), particles[i][gridSize - 1].position().y());
            endShape();
        }

        //iterate rows on opposite axis
        for (int i = 0; i < gridSize; i++) {
            // Same curve drawing, down each column instead of across each row.
            beginShape();
                curveVertex(particles[0][i].position().x(), particles[0][i].position().y());
                //iterate columns
                for (int j = 0; j < gridSize; j++) {
                    curveVertex(particles[j][i].position().x(), particles[j][i].position().y());
                }
                curveVertex(particles[gridSize - 1][i].position().x(), particles[gridSize - 1][i].position().y());
            endShape();
        }
    }

    public void mousePressed() {
        //find the closest particle
        float minDist = -1;
        int mx = mouseX;
        int my = mouseY;
        for (int i = 0; i < gridSize; ++i) {
            for (int j = 0; j < gridSize; ++j) {
                float px = particles[i][j].position().x();
                float py = particles[i][j].position().y();
                float dist = distance(mx, my, px, py);
                // A minDist of -1 marks that nothing has been chosen yet, so the first particle is
                // always taken; on a tie, the earlier particle is kept.
                if (dist < minDist || minDist < 0) {
                    minDist = dist;
                    anchor = particles[i][j];
                }
            }
        }
    }

    public void mouseReleased() {
        // Releasing with space held pins the particle where it was dropped, and releasing with no
        // key held frees it. Any other held key leaves it as it was.
        if (keyPressed) {
            if (key == ' ') {
                anchor.makeFixed();
            }
        } else {
            anchor.makeFree();
        }
        anchor = null;

    }

    //distance between two points
    public float distance(float p1X, float p1Y, float p2X, float p2Y) {
        float dX = p2X - p1X;
        float dY = p2Y - p1Y;
        return sqrt(dX * dX + dY * dY);
    }

    public static void main(String[] args) {
        // Processing runs settings, then setup, then calls draw every frame.
        PApplet.main(new String[] {"Cloth3"});
    }
}
